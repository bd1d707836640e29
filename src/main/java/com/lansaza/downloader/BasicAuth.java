package com.lansaza.downloader;

/**
 * This class provides the basic HTTP authorization credential generating
 * method (Base64 of "name:passwd").
 */
public class BasicAuth {

    private static byte[] cvtTable = {
        65, 66, 67, 68, 69, 70, 71, 72,     // A-H
        73, 74, 75, 76, 77, 78, 79, 80,     // I-P
        81, 82, 83, 84, 85, 86, 87, 88,     // Q-X
        89, 90, 97, 98, 99, 100, 101, 102,  // Y-f
        103, 104, 105, 106, 107, 108, 109, 110, // g-n
        111, 112, 113, 114, 115, 116, 117, 118, // o-v
        119, 120, 121, 122, 48, 49, 50, 51, // w-z, 0-3
        52, 53, 54, 55, 56, 57, 43, 47      // 4-9, +, /
    };

    private BasicAuth() {}

    // Convert a sequence of bytes to a string for using in Authentication
    // field of the HTTP header
    static String encode(String name, String passwd) {
        byte[] input = (name+":"+passwd).getBytes();
        // Rounds up to whole 4-character groups; for example 5 input bytes give ((5+2)/3)*4 = 8
        // characters.
        byte[] output = new byte[((input.length+2)/3)*4];
        int output_index = 0;
        int x = 0;

        for(int i=0; i< input.length; i += 3) {
            int remaining = input.length - i;
            if (remaining > 2) {
                // We have all three bytes available for conversion
                x = (((input[i] & 0xFF) << 16) | ((input[i+1] & 0xFF) << 8) | (input[i+2] & 0xFF));
                output[output_index++] = cvtTable[(x & 0x00FC0000) >> 18];
                output[output_index++] = cvtTable[(x & 0x0003F000) >> 12];
                output[output_index++] = cvtTable[(x & 0x00000FC0) >> 6];
                output[output_index++] = cvtTable[(x & 0x0000003F)];
            } else if (remaining == 2) {
                x = (((input[i] & 0xFF) << 16) | ((input[i+1] & 0xFF) << 8));
                output[output_index++] = cvtTable[(x & 0x00FC0000) >> 18];
                output[output_index++] = cvtTable[(x & 0x0003F000) >> 12];
                output[output_index++] = cvtTable[(x & 0x00000FC0) >> 6];
                output[output_index++] = '=';
            } else {
                x = ((input[i] & 0xFF) << 16);
                output[output_index++] = cvtTable[(x & 0x00FC0000) >> 18];
                output[output_index++] = cvtTable[(x & 0x0003F000) >> 12];
                output[output_index++] = '=';
                output[output_index++] = '=';
            }
        }
        return new String(output);
    }
}
