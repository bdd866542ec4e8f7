/*
 * Builds a 16-byte image header from a file image. The constructor derives the length in flash
 * words, fills fixed version, address, type and uid fields, then computes a CRC over the image;
 * getRequest packs these fields. calcImageCRC walks the image in 4096-byte banks through crc16 and
 * depends on len being set first.
 */
package com.drarirel.drarirel.shared.services.bt.oad.utils;

import android.util.Log;

import com.example.ti.util.Conversion;

public final class ImgHdr {
    private static final String TAG = ImgHdr.class.getSimpleName();

    private final byte EFL_OAD_IMG_TYPE_APP_STACK = 1;
    private final byte EFL_OAD_IMG_TYPE_STACK = 2;
    private final byte EFL_OAD_IMG_TYPE_NETWORK_PROC = 3;
    private final byte[] uid = new byte[] {(byte) 0x45, (byte) 0x45, (byte) 0x45, (byte) 0x45};
    private String processorTag;

    private short crc0;
    private short crc1;
    private short ver;
    public int len; /* # of flash words */
    private short flashStartAddr;
    private byte imgType;
    private int hal_flash_word_size;

    public ImgHdr(String processorTag, byte[] fileImage, int fileLen, int oadBlockSize, int hal_flash_word_size) {
        this.processorTag = processorTag;

        // Init some image variables.
        this.len = fileLen / (oadBlockSize / hal_flash_word_size);
        this.hal_flash_word_size = hal_flash_word_size;
        this.ver = 0;
        this.flashStartAddr = 1024;
        this.imgType = EFL_OAD_IMG_TYPE_APP_STACK;
        // Must follow the len assignment, since calcImageCRC derives its bank counts from len.
        this.crc0 = this.calcImageCRC(0, fileImage);
        // (short) 0xFFFF is -1, which getRequest packs as two 0xFF bytes.
        this.crc1 = (short) 0xFFFF;

        Log.d(processorTag, TAG + ".fileLen=" + fileLen + ", len=" + len);
        Log.d(processorTag, String.format(TAG + ".len = %d kB", this.len * 4 / 1024));
        Log.d(processorTag, TAG + ".ver = " + ver);
        Log.d(processorTag, String.format(TAG + ".uid[4] = 0x%02x, 0x%02x, 0x%02x, 0x%02x", uid[0], uid[1], uid[2], uid[3]));
        Log.d(processorTag, String.format(TAG + ".addr = 0x%04x", flashStartAddr * this.hal_flash_word_size));
        Log.d(processorTag, TAG + ".imgType = " + imgType);
        Log.d(processorTag, String.format(TAG + ".crc0 = 0x%04x", this.crc0));
    }

    public byte[] getRequest() {
        // Each 16-bit field is split into a lo/hi byte pair via Conversion; len is cast to short,
        // so values above 65535 wrap.
        byte[] request = new byte[16];
        request[0] = Conversion.loUint16(crc0);
        request[1] = Conversion.hiUint16(crc0);
        request[2] = Conversion.loUint16(crc1);
        request[3] = Conversion.hiUint16(crc1);
        request[4] = Conversion.loUint16(ver);
        request[5] = Conversion.hiUint16(ver);
        request[6] = Conversion.loUint16((short) len);
        request[7] = Conversion.hiUint16((short) len);
        request[8] = uid[0];
        request[9] = uid[1];
        request[10] = uid[2];
        request[11] = uid[3];
        request[12] = Conversion.loUint16(flashStartAddr);
        request[13] = Conversion.hiUint16(flashStartAddr);
        request[14] = imgType;
        request[15] = (byte) 0xFF;

        return request;
    }

    public short calcImageCRC(int page, byte[] image) {
        short crc = 0x00;
        byte pageNum = (byte) page;
        // len 2500 gives nBanks 2 and nBytesBank (2500 - 2048) * 4 = 1808; len 2048 gives
        // nBytesBank 0, so bank 2 returns at its first byte.
        byte nBanks = (byte) (this.len / 1024); /* 1024*4 flash word banks starting at 0 */
        int nBytesBank = (this.len - nBanks * 1024) * 4; /* bytes used in the last bank */
        byte lastBankNum = (byte) (nBanks + pageNum);

        int ibStart = page * 4096 * 1;

        // The bank loop has no bound; its only exit is reaching nBytesBank in the last bank, so
        // image must extend that far.
        for (int bank = page; ; bank++) {
            for (int ib = 0; ib < 4 * 1024; ib++) {
                /* if start of first page, skip CRC bytes (4 bytes) */
                /* if last bank of last page, pad out bytes */

                if ((bank == pageNum) && (ib == 0)) {
                    // Setting ib to 3 lets the loop's ib++ resume at byte 4.
                    ib += 3;
                } else if ((bank == lastBankNum) && (ib == nBytesBank)) {
                    /* zero pad for CRC calc */
                    crc = crc16(crc, (byte) 0x00);
                    // Two zero bytes push the last 16 message bits out of the register, finishing
                    // the CRC.
                    crc = crc16(crc, (byte) 0x00);
                    return crc;
                } else {
                    crc = crc16(crc, image[ibStart + ib]);
                }
            }

            ibStart += 4 * 1024;
        }
    }

    /**
     * Shifts val in MSB first and XORs 0x1021 whenever a set bit leaves the top, the augmented
     * form that needs calcImageCRC's trailing zeros.
     */
    public short crc16(short crc, byte val) {
        final short poly = 0x1021;

        for (byte cnt = 0; cnt < 8; cnt++, val <<= 1) {
            byte msb = 0;
            if ((crc & 0x8000) == 0x8000) msb = 1;
            crc <<= 1;
            if ((val & 0x80) == 0x80) crc |= 0x0001;
            if (msb == 1) crc ^= poly;
        }

        return crc;
    }
}
