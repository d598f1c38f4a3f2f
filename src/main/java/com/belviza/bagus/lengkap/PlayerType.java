/*
 * The kinds of player a screen can use; STREAM is the only one.
 */
package com.belviza.bagus.lengkap;

enum PlayerType {
    STREAM
}
