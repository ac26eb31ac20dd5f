// Stand-in for TCXZpot (not served here): a part of a TCX document that writes itself as XML.
package com.sweetzpot.tcxzpot;

public interface TCXSerializable {
    void serialize(Serializer serializer);
}
