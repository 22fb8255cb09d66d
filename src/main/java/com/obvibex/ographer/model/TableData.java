/*
 * A plain mutable holder for eight strings, one per table column, with a getter and a setter per
 * column and no checks; null is stored and returned as given.
 */
package com.obvibex.ographer.model;

/**
 * One row of a note table: eight text columns a to h, read and edited by a TableView through
 * PropertyValueFactory("a".."h").
 */
public class TableData {
	private String a;
	private String b;
	private String c;
	private String d;
	private String e;
	private String f;
	private String g;
	private String h;

	/**
	 * Arguments go to columns a to h in order. LoadMapTask.readNote builds one instance for a
	 * table's eight headings and one per row, padding any columns a line lacks with empty strings.
	 */
	public TableData(String a, String b, String c, String d, String e, String f, String g, String h) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.e = e;
		this.f = f;
		this.g = g;
		this.h = h;
	}

	public String getA() {
		return a;
	}

	public void setA(String a) {
		this.a = a;
	}

	public String getB() {
		return b;
	}

	public void setB(String b) {
		this.b = b;
	}

	public String getC() {
		return c;
	}

	public void setC(String c) {
		this.c = c;
	}

	public String getD() {
		return d;
	}

	public void setD(String d) {
		this.d = d;
	}

	public String getE() {
		return e;
	}

	public void setE(String e) {
		this.e = e;
	}

	public String getF() {
		return f;
	}

	public void setF(String f) {
		this.f = f;
	}

	public String getG() {
		return g;
	}

	public void setG(String g) {
		this.g = g;
	}

	public String getH() {
		return h;
	}

	public void setH(String h) {
		this.h = h;
	}
}
