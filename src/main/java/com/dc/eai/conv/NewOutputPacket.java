package com.dc.eai.conv;

public class NewOutputPacket extends OutputPacket {
    
    private static final int INC_SIZE = 256;
    private static final int INIT_SIZE = 1024;
   
    private int inc_size = INC_SIZE;
    
    public NewOutputPacket() {
        this(INIT_SIZE, INC_SIZE);
    }
    
    public NewOutputPacket(int init_size) {
        this(init_size, INC_SIZE);
    }
    
    public NewOutputPacket(int init_size, int inc_size) {
        // A zero or negative step is raised to 1 so increase always terminates.
        if (inc_size <= 0)
            inc_size = 1;
        this.inc_size = inc_size;
        this.buff = new byte[init_size];
        this.offset = 0;
    }
    
    /**
     * Grows the buffer by whole multiples of inc_size covering the shortfall; with inc_size 256
     * and a shortfall of 300, 512 bytes are added to the current length.
     */
    private void increase(int size) {
        int newsize = inc_size;
        while (newsize < size)
            newsize += inc_size;
        newsize += buff.length;
        byte[] newbuff = new byte[newsize];
        System.arraycopy(buff, 0, newbuff, 0, buff.length);
        buff = newbuff;
    }
    
    /**
     * Makes room for size more bytes past offset; when the buffer is larger than offset plus size
     * it is cut down to exactly that length.
     */
    public void ensure(int size) {
        if (this.offset + size > buff.length) {
            increase(this.offset + size - buff.length);
        } else if (this.offset + size < buff.length) {
            byte[] theBuff = new byte[this.offset + size];
            System.arraycopy(buff, 0, theBuff, 0, theBuff.length);
            buff = theBuff;
        }
    }

}
