/*
 * A checked IOException subtype that carries only a message and is declared for faulty struct
 * definitions.
 */
package com.dc.esb.exceltometadata.interfaces.metaman.excel;

import java.io.IOException;

public class ErrorStructException extends IOException {
	
    private static final long serialVersionUID = -5969913734847837333L;

	public ErrorStructException(String msg) {
        super(msg);
    }
}
