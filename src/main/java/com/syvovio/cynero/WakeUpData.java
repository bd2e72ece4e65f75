/*
 * Carries one wake-up reading: two SNR values, an index, a sound level and a direction value
 * (doa). It is passed to the native send through WakeUp. equals and hashCode cover all five
 * fields, so readings with identical numbers are interchangeable as map keys.
 */
package com.syvovio.cynero;

import java.io.Serializable;

/**
 * The no-argument constructor leaves every field at 0.
 */
public class WakeUpData   implements Serializable {
	private double snrlf;
	private double snrhf;
	private int index;
	private double soundLevel;
	private int doa;
	private static final long serialVersionUID = 782730928231247247L;

	public WakeUpData() {
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		WakeUpData rhs = (WakeUpData) obj;

		// Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, so equality
		// follows each value's exact bits rather than the == operator.
		if ((Double.compare(this.snrlf, rhs.snrlf) != 0 )
				|| (Double.compare(this.snrhf, rhs.snrhf) != 0)
				|| (index != rhs.index)
				|| (Double.compare(this.soundLevel,rhs.soundLevel)  != 0)
				|| (doa != rhs.doa) ) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// String.valueOf never returns null, so the null branches never apply and each field
		// contributes its string's hash. Doubles that Double.compare treats as equal print the
		// same text, which keeps hashCode consistent with equals. For example, index 5 contributes
		// "5".hashCode(), which is 53.
		result = prime * result
				+ ((String.valueOf(snrlf) == null) ? 0 : String.valueOf(snrlf).hashCode());
		result = prime * result
				+ ((String.valueOf(snrhf) == null) ? 0 : String.valueOf(snrhf).hashCode());
		result = prime * result + ((String.valueOf(index) == null) ? 0 : String.valueOf(index).hashCode());
		result = prime * result + ((String.valueOf(soundLevel) == null) ? 0 : String.valueOf(soundLevel).hashCode());
		result = prime * result + ((String.valueOf(doa) == null) ? 0 : String.valueOf(doa).hashCode());
		return result;
	}
	
	 public void setDoa(int doa) {
		this.doa = doa;
	}
	 public void setIndex(int index) {
		this.index = index;
	}
	 
	 public void setSnrhf(double snrhf) {
		this.snrhf = snrhf;
	}
	  public void setSnrlf(double snrlf) {
		this.snrlf = snrlf;
	}
	  public void setSoundLevel(double soundLevel) {
		this.soundLevel = soundLevel;
	}
	  
	  @Override
	  public String toString() {
	      return "WakeUpdata" + "{" +"snrlf=" + snrlf + ", snrhf=" + snrhf + ", index=" + index + ", soundLevel=" + soundLevel + ", doa=" + doa + "}";
	    }
	  
	  /**
	   * soundLevel and doa stay 0 here, so this reading equals one built by the five-argument
	   * constructor only if that one passed 0 for both.
	   */
	  public WakeUpData(double snrlf, double snrhf, int index) {
		this.snrlf = snrlf;
		this.snrhf = snrhf;
		this.index = index;
	}
	  
	  /**
	   * The argument order differs from the field order: soundLevel and doa come before index.
	   */
	  public WakeUpData(double snrlf, double snrhf, double soundLevel, int doa, int index) {
		this.snrlf = snrlf;
		this.snrhf = snrhf;
		this.soundLevel = soundLevel;
		this.doa = doa;
		this.index = index;
	}

	public int getDoa() {
		return doa;
	}
	  
	public int getIndex() {
		return index;
	}
	  
	public double getSnrhf() {
		return snrhf;
	}
	  
	public double getSnrlf() {
		return snrlf;
	}
	
	public double getSoundLevel() {
		return soundLevel;
	}
}
