package com.dc.esb.rest.util;

public class Message4Query {
}
