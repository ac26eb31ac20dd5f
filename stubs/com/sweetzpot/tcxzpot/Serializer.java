// Stand-in for TCXZpot (not served here): takes the TCX XML text piece by piece.
package com.sweetzpot.tcxzpot;

public interface Serializer {
    void print(String text);
}
