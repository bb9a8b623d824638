// Stand-in for ZBar's Android binding (Symbol): one decoded code.
package net.sourceforge.zbar;

public class Symbol {

	private final String datos;

	Symbol(String datos) {
		this.datos = datos;
	}

	public String getData() {
		return datos;
	}
}
