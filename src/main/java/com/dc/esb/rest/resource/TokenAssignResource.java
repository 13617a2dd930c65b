package com.dc.esb.rest.resource;

public class TokenAssignResource {
}
