package com.drarirel.drarirel.shared.services.bt.oad;

/**
 * Progress of one firmware update in percent of the image blocks sent. 100 marks the update
 * done; it starts at 0.
 */
public class DrarirelBtOadProgress {

    private int current = 0;

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }
}
