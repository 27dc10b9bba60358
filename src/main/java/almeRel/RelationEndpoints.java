package almeRel;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Class capturing the endpoints of a relation
 * 
 * 
 */
public class RelationEndpoints
{
	/**
	 * First endpoint of the relation.
	 */
	private MDFObject source;

	/**
	 * Second endpoint of the relation.
	 */
	private MDFObject target;

	/**
	 * Name of the relation
	 */
	private String relationName;

	/**
	 * Owner of the relation.
	 */
	private MDFObject owner;

	/**
	 * The container of the relation
	 */
	private MDFObject container;

	/**
	 * Constructor.
	 * 
	 * @param _source source side of the binary relation link
	 * @param _target target side of the binary relation link
	 * @param _relationName name of the relation
	 * @param _owner owner of the relation
	 * @param _container container of the relation
	 */
	public RelationEndpoints(final MDFObject _source, final MDFObject _target, final String _relationName, final MDFObject _owner,
								final MDFObject _container)
	{
		// All fields except container are fixed once constructed.
		super();
		source = _source;
		target = _target;
		relationName = _relationName;
		owner = _owner;
		container = _container;
	}

	/**
	 * Getters synchronise on this, so they see the latest container set through setContainer.
	 */
	public synchronized MDFObject getSource()
	{
		return source;
	}

	public synchronized MDFObject getTarget()
	{
		return target;
	}

	public synchronized String getRelationName()
	{
		return relationName;
	}

	public synchronized MDFObject getOwner()
	{
		return owner;
	}

	public synchronized MDFObject getContainer()
	{
		return container;
	}

	/**
	 * The only mutable field; it is synchronised together with the getters.
	 */
	public synchronized void setContainer(final MDFObject _container)
	{
		container = _container;
	}
}
