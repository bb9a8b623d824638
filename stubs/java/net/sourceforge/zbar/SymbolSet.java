// Stand-in for ZBar's Android binding (SymbolSet): the codes found by the last scan.
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {

	final List<Symbol> simbolos = new ArrayList<Symbol>();

	@Override
	public Iterator<Symbol> iterator() {
		return simbolos.iterator();
	}
}
