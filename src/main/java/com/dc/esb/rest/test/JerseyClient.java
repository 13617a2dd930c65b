package com.dc.esb.rest.test;

public class JerseyClient {
}
