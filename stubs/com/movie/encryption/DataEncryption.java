// Stand-in for the maker's own cipher com.movie.encryption.DataEncryption: decodes nothing and returns no usable text.
package com.movie.encryption;

public class DataEncryption {
    public String f2(byte[] key, byte[] data) {
        return "";
    }
}
