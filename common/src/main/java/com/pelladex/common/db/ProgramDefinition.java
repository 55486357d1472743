package com.pelladex.common.db;

/**
 * Programma host da chiamare: nome, libreria e parametri (in/out, valori String, BigDecimal o Integer).
 */
public record ProgramDefinition(String program, String library, Object[] parameters) {
}
