/*
 * Holds one finding, rule and quick fix as a selection row and builds an MDF proxy for it, whose
 * selection callback tells every registered listener that this row was chosen. Equality and
 * hashing use the three model objects, while the proxy can be swapped later and is ignored by
 * both.
 */
package com.elredor.generalStore.utilities.mofmodel;

import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Represents a row of the quick fix selection editor. Each row holds exactly one quick fix and its associated finding and rule.
 * <p>
 * This type implements {@link Object#hashCode()} and {@link Object#equals(Object)}, based on {@link #_finding}, {@link #_rule} and {@link #_quickFix}
 *
 * @see RelationEditorRow
 */
@Keep
@KeepPublicProtectedClassMembers
public class QuickFixEditorRow
	{
	private MDFObject _finding;
	private MDFObject _rule;
	private MDFObject _quickFix;
	/**
	 * Built in the constructor from the quick fix; setProxy may replace it.
	 */
	private MDFObject _proxy;
	
	// Constructors
	public QuickFixEditorRow(MDFObject finding, MDFObject rule, MDFObject quickFix, Collection<IEditorRowListener> _editorRowListeners)
		{
		_finding = finding;
		_rule = rule;
		_quickFix = quickFix;
		
		// The Boolean argument is ignored. Each call notifies the listeners, read from the passed
		// collection at call time, and returns void.class as a dummy result.
		Function<Boolean, Object> predicate = select ->
			{
				_editorRowListeners.forEach(listener -> { listener.rowSelected(this); });
				return void.class;
			};
		
		// Built on demand from the objects' toString, e.g. "Selection for F and Q, found by R".
		Supplier<String> name = () ->
			{
				StringBuilder sb = new StringBuilder("Selection for ");
				sb.append(_finding).append(" and ").append(_quickFix).append(", found by ").append(_rule);
				return sb.toString();
			};
		
		_proxy = RelationEditorUtil.createProxyInstance(predicate, name, _quickFix, false);
		}
	
	// Accessors
	public synchronized MDFObject getFinding()
		{
		return _finding;
		}
	
	public synchronized MDFObject getRule()
		{
		return _rule;
		}
	
	public synchronized MDFObject getQuickFix()
		{
		return _quickFix;
		}
	
	public synchronized MDFObject getProxy()
		{
		return _proxy;
		}
	
	public synchronized void setProxy(MDFObject proxy)
		{
		_proxy = proxy;
		}
	
	@Override
	public boolean equals(Object obj)
		{
		if(obj == null)
			return false;
		if(obj == this)
			return true;
		if(this.getClass() != obj.getClass())
			return false;
		
		QuickFixEditorRow toCompare = (QuickFixEditorRow) obj;
		if(!Objects.equals(_finding, toCompare._finding))
			return false;
		if(!Objects.equals(_rule, toCompare._rule))
			return false;
		if(!Objects.equals(_quickFix, toCompare._quickFix))
			return false;
		
		return true;
		}
	
	@Override
	public int hashCode()
		{
		final int prime = 31;
		// Starts from prime times the finding's hash, and null fields count as 0, e.g. hashes 2, 3
		// and 5 give (62*31+3)*31+5 = 59680.
		int result = prime * ((_finding == null) ? 0 : _finding.hashCode());
		result = prime * result + ((_rule == null) ? 0 : _rule.hashCode());
		result = prime * result + ((_quickFix == null) ? 0 : _quickFix.hashCode());
		return result;
		}
	}
