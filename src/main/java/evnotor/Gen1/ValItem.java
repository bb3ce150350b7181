/*
 * Holds one measured value as a list of factors and an optional formula. The power and thermal
 * callbacks multiply the factors, following the formula's names when it is set.
 */
package evnotor.Gen1;

import java.util.Vector;

public class ValItem { //value factor item
	private Vector<FactorItem> factors = new Vector<FactorItem>();
	private String formula;
	public Vector<FactorItem> getFactors() {
		return factors;
	}
	public void setFactors(Vector<FactorItem> factors) {
		this.factors = factors;
	}
	public void addFactor(FactorItem factor){
		this.factors.add(factor);
	}
	public String getFormula() {
		return formula;
	}
	public void setFormula(String formula) {
		this.formula = formula;
	}
}
