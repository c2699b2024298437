/*
 * Holds only an empty main method, so running it does nothing; it declares Exception but never
 * throws one.
 */
package com.bramezo.test;

public class Test {

        public static void main(String[] args) throws Exception {
        }

}
