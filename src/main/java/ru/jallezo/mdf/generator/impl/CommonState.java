package ru.jallezo.mdf.generator.impl;

import java.util.concurrent.atomic.AtomicInteger;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

/**
 * What writers that fill one file share: the generator, the JMI helper, the buffer of the file,
 * the counter for loop variable names and the indentation level. A writer hands its state to the
 * writers it calls for parts of its file, so their code continues at its position.
 */
public class CommonState
{
	private final GenMM _generator;
	private final JMIUtil _jmi;
	/**
	 * The buffer and the counters are shared objects, not copies: what one writer appends or
	 * counts is seen by every writer that holds the same state.
	 */
	private final StringBuilder _charArray;
	private final AtomicInteger _iterNum;
	private final AtomicInteger _indentLevel;

	public CommonState(GenMM generator, JMIUtil jmi, StringBuilder charArray, AtomicInteger iterNum, AtomicInteger indentLevel)
	{
		_generator = generator;
		_jmi = jmi;
		_charArray = charArray;
		_iterNum = iterNum;
		_indentLevel = indentLevel;
	}

	public GenMM getGenerator()
	{
		return _generator;
	}

	public JMIUtil getJmi()
	{
		return _jmi;
	}

	public StringBuilder getCharArray()
	{
		return _charArray;
	}

	public AtomicInteger getIterNum()
	{
		return _iterNum;
	}

	public AtomicInteger getIndentLevel()
	{
		return _indentLevel;
	}
}
