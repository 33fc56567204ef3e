/*
 * Answers "expand" on the "tbb_lzw" channel by LZW-decoding the file named in the "input" argument
 * into a fixed file under external storage. It then reads that file back and returns its bytes. A
 * false decode result, an IOException, a missing output, a size over Integer.MAX_VALUE or a failed
 * read is answered with null rather than an error. Other method names get notImplemented.
 */
package firmware.lzw;

import android.os.Environment;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * 解压缩固件
 */
public class FirmwareExpandHandler implements MethodChannel.MethodCallHandler {

    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger() , "tbb_lzw");
        channel.setMethodCallHandler(new FirmwareExpandHandler());
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        if(methodCall.method.equals("expand")) {//使用LZW解压缩
            LzwDecoder decoder = new LzwDecoder();
            // A missing "input" gives a null path, which expandFile turns into a false result.
            Map<String,String> map = (Map) methodCall.arguments;
            String inputFile = map.get("input");

            File outFile = new File(Environment.getExternalStorageDirectory(), "examplevendor/firmware/expandfirmware.out");
            System.out.println(outFile.getAbsolutePath());
            if (!outFile.getParentFile().exists() ) {
                outFile.mkdirs();
                System.out.println("-------------- 不存在 --------------------");
            }

            if(outFile.exists()) {
                outFile.delete();
                System.out.println("-------------- 存在-删除 --------------------");
            }

            boolean isExpand = false;
            try {
                isExpand = decoder.expandFile(inputFile, outFile.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The size is capped because the whole output goes into one int-indexed byte array.
            if(isExpand && outFile.exists() && outFile.length() <= Integer.MAX_VALUE) {
                int len = (int) outFile.length();
                byte[] firmware = new byte[len];
                boolean isRead = false;
                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(outFile))) {
                    int cnt = 0;
                    int read = 0;
                    // Keeps reading until len bytes are filled or the stream ends. For example,
                    // with len 1000, reads of 600 and then 400 reach 1000 and break. With an empty
                    // file (len 0), the first read returns 0, read equals len, and an empty array
                    // is returned.
                    while (cnt != -1) {
                        cnt = bis.read(firmware,read, (len - read));
                        if (cnt > 0) {
                            read += cnt;
                        }
                        if (read == len) {
                            break;
                        }
                    }
                    isRead = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (isRead) {
                    // The byte array travels over the standard codec as a typed byte list on the
                    // Dart side.
                    result.success(firmware);
                } else {
                    result.success(null);
                }
            } else {
                result.success(null);
            }

        } else {
            result.notImplemented();
        }


    }
}
