package ru.jallezo.mdf.impl.timeslice;

/**
 * Die Nutzung einer Modell-Sequenz durch einen Thread.
 */
public interface IModelSequenceUsage {

	/**
	 * The handler stores one usage per thread and answers this thread's sequence from it.
	 */
	IModelSequence getModelSequence();
}
