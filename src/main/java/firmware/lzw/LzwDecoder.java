package firmware.lzw;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * LZW 解压缩
 */
public class LzwDecoder {

    /**
     * Codes 0 to 255 are literal bytes, 256 clears the table, 257 ends the stream, and dictionary
     * entries start at 258. The code width grows from 9 to 14 bits.
     */
    private final static int    INITIAL_BITS       = 9;    //最小编码长度
    private final static int    MAX_BITS           = 14;   //最大编码长度
    /**
     * This is larger than the 16384 codes that 14 bits can address, so every code read indexes the
     * arrays without overflow.
     */
    private final static int    TABLE_SIZE         = 18041;
    private final static int    CLEAR_TABLE        = 256;  //清空编码表的编码
    private final static int    EOF_CODE           = 257;  //表示数据流结束编码
    private final static int    FIRST_CODE         = 258;  //起始编码
    int              bitBuffer = 0;
    int                         bitCount = 0;
    int         codeBits;       // 当前压缩编码的长度
    long        codeLimit;      // 当前编码长度下的最大编码
    int[] outputStack = new int[4000];
    int                         stackTop = 0;
    int[] codeSlots;    //编码插槽
    int[] prefixCodes;  //编码前缀
    int[] suffixChars;  //编码后缀

    public LzwDecoder() {
        this.resetCodeWidth();
        this.codeSlots = new int[TABLE_SIZE];
        this.prefixCodes = new int[TABLE_SIZE];
        this.suffixChars = new int[TABLE_SIZE];
        for (int i = 0; i < TABLE_SIZE; ++i) {
            this.codeSlots[i] = 0;
            this.prefixCodes[i] = 0;
            this.suffixChars[i] = 0;
        }
    }

    public int bitMask(int n) {
        return (1 << n) - 1;
    }

    /**
     * Refills the 32-bit buffer most-significant-bit first while it holds 24 or fewer bits. That
     * leaves at least 25 bits before up to 14 are taken from the top, or what is left once the
     * input ends. For example, with 9 bits the result is the buffer shifted right by 23. Input that
     * ends before the end-of-stream code throws EOFException.
     */
    int readBits(BufferedInputStream input) throws IOException {
        int c;
        while (this.bitCount <= 24) {
            long f = input.read();
            if (f < 0) {
                // The input has ended: a code left in the buffer is still read.
                if (this.bitCount < this.codeBits) {
                    throw new EOFException();
                }
                break;
            }
            this.bitBuffer |= (int) (f << 24 - this.bitCount);
            this.bitCount += 8;
        }
        c = this.bitBuffer;
        this.bitBuffer <<= this.codeBits;
        this.bitCount -= this.codeBits;
        return c >>> 32 - this.codeBits;
    }

    /**
     * Walks the prefix chain and pushes suffixes upward from idx in reverse order, ending with the
     * first byte (a code of 255 or less). It returns that byte's index, or null if a code is
     * outside the table or the chain does not fit in the stack.
     */
    Integer expandString(int[] stack, int idx, int code) {
        int size = 0;
        while (code > 255) {
            if (code >= TABLE_SIZE) {
                return null;
            }
            stack[idx] = suffixChars[code];
            ++idx;
            code = prefixCodes[code];
            if (size >= 4000 || idx >= stack.length) {
                return null;
            }
            size++;
        }
        stack[idx] = code;
        return idx;
    }

    void resetCodeWidth() {
        this.codeBits = INITIAL_BITS;
        this.codeLimit = bitMask(this.codeBits);
    }

    boolean decodeStream(BufferedInputStream input, BufferedOutputStream output) throws IOException {
        boolean isFirstCode = true;
        int nextCode = FIRST_CODE;
        int code = 0;
        int lastCode = 0;
        Integer firstByteIndex;
        System.out.println("Expanding\n");

        int byteFirst = 0;
        while (true) {
            code = readBits(input);
            if (code == EOF_CODE) {
                break;
            }
            // The first code after the start or after a clear is a literal byte. It is written
            // directly and adds no entry.
            if (isFirstCode) {
                byteFirst = code;
                output.write(code);
                lastCode = code;
                isFirstCode = false;
            } else if (code == CLEAR_TABLE) { //清空编码表,恢复最小编码长度
                this.codeBits = INITIAL_BITS;
                nextCode = FIRST_CODE;
                this.codeLimit = bitMask(this.codeBits);
                isFirstCode = true;
            } else {
                // A code not yet in the table is the expansion of lastCode followed by its own
                // first byte. That byte sits at stackTop so it is written last.
                if (code >= nextCode) {
                    outputStack[this.stackTop] = byteFirst;
                    firstByteIndex = expandString(outputStack, this.stackTop + 1, lastCode);
                } else {
                    firstByteIndex = expandString(outputStack, this.stackTop, code);
                }

                if (firstByteIndex == null) {
                    System.out.println("-------------- error:string == null --------------------");
                    return false;
                }

                // The first byte of this string becomes the suffix of the new entry and the extra
                // byte for the next unknown code.
                byteFirst = outputStack[firstByteIndex];
                int idx;
                for (idx = firstByteIndex; idx >= this.stackTop; idx--) {
                    output.write(outputStack[idx]);
                }
                if (nextCode <= codeLimit) {
                    prefixCodes[nextCode] = lastCode;
                    suffixChars[nextCode++] = byteFirst;
                    // The width grows when nextCode reaches the mask; for example, at 511 it moves
                    // to 10 bits with a limit of 1023. At 14 bits no entries are added past 16383
                    // until a clear.
                    if (nextCode == codeLimit) {
                        if (this.codeBits < MAX_BITS) {// 未到最大编码长度
                            ++this.codeBits;
                            this.codeLimit = bitMask(this.codeBits);
                        }
                    }
                }
                lastCode = code;
            }

        }
        return true;
    }

    public boolean expandFile(String inputFileName, String outputFileName) throws IOException {
        boolean bOK = false;
        if (inputFileName != null && outputFileName != null) {
            File inputFile = new File(inputFileName);
            File outputFile = new File(outputFileName);
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(inputFile));
                 BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile))) {
                // The bit reader and code width are reset so the instance can expand another file.
                this.resetCodeWidth();
                this.bitCount = 0;
                this.bitBuffer = 0;
                bOK = this.decodeStream(input, output);
            }
        }
        return bOK;

    }


}
