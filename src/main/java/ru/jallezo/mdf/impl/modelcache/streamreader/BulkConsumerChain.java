/*
 * Links bulk consumers into a ring: each added consumer is spliced in between the current last
 * consumer and the first one. Starting with A and adding B gives A→B→A; adding C then gives
 * A→B→C→A.
 */
package ru.jallezo.mdf.impl.modelcache.streamreader;

import java.util.ArrayList;
import java.util.List;

import vi.mdf.nodsl.modeling.internal.modelcache.IBulkConsumer;

public class BulkConsumerChain
{

	List<IBulkConsumer> _consumers = new ArrayList<>();

	public BulkConsumerChain(IBulkConsumer start)
	{
		_consumers.add(start);
	}

	public void addConsumer(IBulkConsumer consumer)
	{
		IBulkConsumer first = _consumers.get(0);
		IBulkConsumer last = _consumers.get(_consumers.size() - 1);
		last.setConsumer(consumer);
		consumer.setSupplier(last);
		consumer.setConsumer(first);
		first.setSupplier(consumer);
		_consumers.add(consumer);
	}

}
