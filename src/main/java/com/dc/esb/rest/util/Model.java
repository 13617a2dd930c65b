package com.dc.esb.rest.util;

public class Model {
}
