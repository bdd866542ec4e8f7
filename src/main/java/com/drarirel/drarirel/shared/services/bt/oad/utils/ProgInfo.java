/*
 * Holds progress counters for sending one image; every counter starts at zero, and nBlocks holds
 * the block total only after reset.
 */
package com.drarirel.drarirel.shared.services.bt.oad.utils;

public class ProgInfo {
    private ImgHdr mFileImgHdr = null;
    private int oad_block_size;
    private int hal_flash_word_size;

    public ProgInfo(ImgHdr imgHdr, int oad_block_size, int hal_flash_word_size) {
        mFileImgHdr = imgHdr;
        this.oad_block_size = oad_block_size;
        this.hal_flash_word_size = hal_flash_word_size;
    }

    public int iBytes = 0;
    public short iBlocks = 0;
    public short nBlocks = 0;
    public int iTimeElapsed = 0;

    public void reset() {
        this.iBytes = 0;
        this.iBlocks = 0;
        this.iTimeElapsed = 0;
        // Divides by a literal 4, not hal_flash_word_size; len 2048 with 16-byte blocks gives 512.
        this.nBlocks = (short) (mFileImgHdr.len / (oad_block_size / 4));
    }
}
