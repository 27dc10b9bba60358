package ru.jallezo.mdf.impl.memory;

/**
 * Estimates the memory size of values by their class (for the memory high watermark).
 */
public interface ISizeCalculationMapper {

	/** Estimated size in bytes of a value of the class; 0 if unknown. */
	int getSizeForClass(Class<?> clazz);
}
