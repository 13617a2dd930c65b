package com.dc.esb.container.protocol.multipkg;

public class FactoryBuilder {
}
