package com.drarirel.drarirel.shared.services.bt.oad.constants;

public class OadConstants {
    /*
     *  OAD_BUFFER_SIZE: Includes block num (2 bytes) + OAD block size
     */
    public final static int OAD_BUFFER_SIZE = (2 + 16);

    /*
     *  OAD_BUFFER_SIZE_FAST: Includes block num (2 bytes) + OAD block size
     */
    public final static int OAD_BUFFER_SIZE_FAST = (2 + 64);

    /*
     *  FILE_BUFFER_SIZE: The buffer size used by reading file functions
     */
    public final static int FILE_BUFFER_SIZE = (256 * 1024);

    /**
     * Both modes give four flash words per block: 16 / 4 and 64 / 16. ImgHdr divides by this
     * ratio, so it must stay nonzero.
     */
    public final static int OAD_BLOCK_SIZE = 16;
    public final static int OAD_BLOCK_SIZE_FAST = 64;
    public final static int HAL_FLASH_WORD_SIZE = 4;
    public final static int HAL_FLASH_WORD_SIZE_FAST = 16;
    /*
     * Minimum battery voltage required to perform OAD
     */
    public final static int MIN_OAD_VOLTAGE = 20;

}
