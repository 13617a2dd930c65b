package com.dc.eai.conv.packconv;

public class StandardCBSIPackageConverter {
}
