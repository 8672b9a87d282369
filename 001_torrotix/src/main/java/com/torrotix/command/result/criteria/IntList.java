package com.torrotix.command.result.criteria;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A list of ints, such as the numbers of the log lines a result criteria marked. Its file form
 * is the ints one after another, each as 4 bytes, high byte first (DataOutputStream.writeInt).
 */
public class IntList implements Serializable {

    private static final long serialVersionUID = -1509416911457212087L;

    private final int[] array;

    public IntList(int[] array) {
        this.array = array.clone();
    }

    /**
     * @return a copy of the ints
     */
    public int[] getArray() {
        return array.clone();
    }

    /**
     * Reads the list from its file form; a trailing partial int is ignored.
     */
    public static IntList read(File file) throws IOException {
        int count = (int) (file.length() / 4);
        int[] values = new int[count];
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            int i = 0;
            try {
                for (; i < count; i++) {
                    values[i] = in.readInt();
                }
            }
            catch (EOFException e) {
                values = Arrays.copyOf(values, i);
            }
        }
        finally {
            in.close();
        }
        return new IntList(values);
    }
}
