// Stand-in for TCXZpot (not served here): app-written XML placed inside an <Extensions> element.
package com.sweetzpot.tcxzpot;

public interface TCXExtension extends TCXSerializable {
}
