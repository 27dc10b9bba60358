package ru.jallezo.mdf.impl.memory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import ru.jallezo.mdf.impl.MDFSizeCalculationUtil;

public class SizeCalculationMapper implements ISizeCalculationMapper {

	public static final int _default = 0;
	
	/**
	 * Estimated byte sizes per value class; only exact class matches count, so subclasses and
	 * unlisted types fall to the default of 0.
	 */
	@Override
	public int getSizeForClass(Class<?> clazz) {
		if(clazz == String.class) {
			return getAverageStringSize();
		} else if (clazz == Byte.class) {
			return 1;
		} else if (clazz == Boolean.class) {
			return 1;
		} else if (clazz == Short.class) {
			return 2;
		} else if (clazz == Integer.class) {
			return 4;
		} else if (clazz == Long.class) {
			return 8;
		} else if (clazz == Float.class) {
			return 4;
		} else if (clazz == Double.class) {
			return 8;
		} else if (clazz == BigInteger.class) {
			return getAverageBigIntegerSize();
		} else if (clazz == BigDecimal.class){
			return getAverageBigDecimalSize();
		} else if (clazz == Time.class) {
			return 32; // rough estimate b/c unknown how it works internally and if some dates use less data than others
		} else if (clazz == Timestamp.class) {
			return 40;  // rough estimate b/c unknown how it works internally and if some dates use less data than others
		} else if (clazz == Date.class) {
			return 32;  // rough estimate b/c unknown how it works internally and if some dates use less data than others
		} else if (clazz == java.util.Date.class) {
			return 32;  // rough estimate b/c unknown how it works internally and if some dates use less data than others
		}
		
		// Zero means unknown types add nothing to the estimate.
		return _default;
	}
	
	/**
	 * String size is no constant since there are different internal String representations.<br>
	 * <br>
	 * Therefore this method should be overridden if a better estimation for your use-cases is possible.
	 */
	protected int getAverageStringSize() {
		return MDFSizeCalculationUtil.AVERAGE_STRING_SIZE;
	}

	/**
	 * A _rough_ estimation of internal representation.<br>
	 * <b>Default 80.</b><br>
	 * <br>
	 * Override if a better estimation is possible.
	 */
	protected int getAverageBigIntegerSize() {
		return 80;
	}
	
	/**
	 * A _rough_ estimation of internal representation.<br>
	 * <b>Default 80.</b><br>
	 * <br>
	 * Override if a better estimation is possible.
	 */
	protected int getAverageBigDecimalSize() { 
		return 80;
	}
}
