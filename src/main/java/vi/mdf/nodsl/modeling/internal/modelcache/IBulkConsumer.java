package vi.mdf.nodsl.modeling.internal.modelcache;

/**
 * One stage in a ring of stages that process read bulks: it takes bulks from its supplier and
 * hands them on to its consumer.
 */
public interface IBulkConsumer
{
	/**
	 * The stage before this one in the ring; this stage takes its bulks from it.
	 */
	void setSupplier(IBulkConsumer supplier);

	/**
	 * The stage after this one, which gets the bulks this stage hands on.
	 */
	void setConsumer(IBulkConsumer consumer);

	/** Hands bulk to this stage; throws if this stage has failed. */
	void offer(IReadBulk bulk) throws ConsumerFailedException;

	/** True when this stage has processed everything its supplier gave it. */
	boolean isFinished();

	/** Ends this stage and then the stages after it. */
	void finish();
}
