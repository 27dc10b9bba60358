/*
 * Keeps one value as a singly linked chain of TimeSliceValue intervals, each valid from its start
 * sequence up to but not including its end, so a reader at a given model sequence gets the value
 * valid there. initTimeSliceValueCollection builds the first two intervals, insert splits one to
 * link a later value after it, and getIntervalForStartingSequence looks up an interval while
 * dropping expired ones from the head. Only the head is swapped atomically; insert and init change
 * links directly.
 */
package ru.jallezo.mdf.impl.timeslice.collections;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

public class TimeSliceValueCollectionEntry<V> {
	/**
	 * Head of the chain; null until initTimeSliceValueCollection runs.
	 */
	private AtomicReference<TimeSliceValue<V>> _curValue = new AtomicReference<TimeSliceValue<V>>(null);

	/**
	 * Returns the interval containing the given starting sequence. Intervals ending at or before
	 * the oldest reserved model sequence are dropped from the head of the chain and their values
	 * reported to the listener.
	 */
	public TimeSliceValue<V> getIntervalForStartingSequence(long startingSequence, long oldestReservedModelSequence, ITimeSliceCollectionCleanupListener<V> listener) {
		TimeSliceValue<V> oldValue;
		TimeSliceValue<V> newValue;
		
		UpdateResult<V> result = null;
		boolean wasChanged = false;
		// Stops when nothing expired, when the proposed head equals the current one, or when the
		// compare-and-set wins; a lost race recomputes from the new head, and only the winning
		// pass's dropped values reach the listener.
		do{
			oldValue = _curValue.get();
			result = calculateNextTimeSliceValue(startingSequence, oldestReservedModelSequence, listener, oldValue);
			newValue = result.getUpdateValue();
		} while(newValue != null && !oldValue.equals(newValue) && !(wasChanged=_curValue.compareAndSet(oldValue, newValue)));
		if(wasChanged && listener != null){
			for(V oldObjectValue : result.getOldObjectValues()){
				listener.timeSliceValueCleaned(oldObjectValue);
			}
		}
		TimeSliceValue<V> calculatedValue = result.getCalculatedValue();
		if(intersectsStartingSequence(startingSequence, calculatedValue)){
			return calculatedValue;
		}else{
			throw new MDFRuntimeException("No time slice value found for sequence: "+startingSequence);
		}
	}

	/**
	 * Expired intervals ahead of the match move the proposed head to their successor and have
	 * their values collected for the listener. Example: chain [0,5) [5,9) [9,MAX), sequence 7,
	 * oldest 5: [0,5) is dropped, and the head becomes [5,9), which is also the match.
	 */
	private UpdateResult<V> calculateNextTimeSliceValue(long startingSequence, long oldestReservedModelSequence, ITimeSliceCollectionCleanupListener<V> listener, TimeSliceValue<V> startValue) {
		UpdateResult<V> result = new UpdateResult<V>();
		TimeSliceValue<V> curTimeSliceInterval = startValue; 
		while( curTimeSliceInterval != null) {
			if(intersectsStartingSequence(startingSequence, curTimeSliceInterval)){
				result.setCalculatedValue(curTimeSliceInterval);
				break;
			}else if(curTimeSliceInterval.getEndSequenceNumber() <= oldestReservedModelSequence){
				V value = curTimeSliceInterval.getValue();
				result.setUpdateValue(curTimeSliceInterval.getNext());
				if(listener != null && value != null){
					result.addOldObjectValue(value);
				}
			}
			curTimeSliceInterval = curTimeSliceInterval.getNext();
		}
		return result;
	}

	/**
	 * Half-open: for [5,9), sequence 5 matches and 9 does not.
	 */
	private boolean intersectsStartingSequence(long startingSequence, TimeSliceValue<V> curTimeSliceInterval) {
		if(curTimeSliceInterval.getStartSequenceNumber() <= startingSequence
				&& curTimeSliceInterval.getEndSequenceNumber() > startingSequence	
			){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Insert a time slice value change before a modification from a model sequence.
	 * @return the value of the interval that was split, or null if none was found
	 */
	public V insert(long startSequenceNumber, long endSequenceNumber, V newValue) {
		TimeSliceValue<V> newInterval = new TimeSliceValue<V>(startSequenceNumber, endSequenceNumber, newValue);
		V old= null;
		TimeSliceValue<V> timeSliceInterval = _curValue.get();
		// Splits the first interval that starts strictly before startSequenceNumber and ends at or
		// after endSequenceNumber. Example: [0,MAX) with insert(10, MAX, v) becomes [0,10) then
		// [10,MAX). If no interval qualifies, nothing changes and null is returned.
		while(timeSliceInterval != null) {
			if(startSequenceNumber > timeSliceInterval.getStartSequenceNumber()
					&& endSequenceNumber <= timeSliceInterval.getEndSequenceNumber()){
				//value must be splitted
				timeSliceInterval.setEndSequenceNumber(startSequenceNumber);
				old = timeSliceInterval.getValue();
				TimeSliceValue<V> nextForNewInterval = timeSliceInterval.getNext();
				timeSliceInterval.setNext(newInterval);
				newInterval.setNext(nextForNewInterval);
				break;
			}
			timeSliceInterval = timeSliceInterval.getNext();
		}
		return old;
	}

	public void initTimeSliceValueCollection(V newValue, V oldValue, IModelSequenceProvider modelSequenceProvider) {
		// The old value covers sequences from 0 up to the future model sequence, and the new value
		// covers them from there on.
		TimeSliceValue<V> timeSliceValue = new TimeSliceValue<V> (0, modelSequenceProvider.getFutureModelSequenceNumber(), oldValue);
		_curValue.set(timeSliceValue);
		TimeSliceValue<V> newInterval = new TimeSliceValue<V>(modelSequenceProvider.getFutureModelSequenceNumber(), Long.MAX_VALUE, newValue);
		//Important: set next value after current value
		timeSliceValue.setNext(newInterval);
	}
	
	/**
	 * Result of one chain walk: the matching interval, the proposed new head (null if nothing
	 * expired) and the values to report.
	 */
	private final static class UpdateResult<V> {
		private TimeSliceValue<V> _calculatedValue;
		private TimeSliceValue<V> _updateValue;
		private final List<V> _oldObjectValues = new LinkedList<V>();

		TimeSliceValue<V> getCalculatedValue() {
			return _calculatedValue;
		}
		public List<V> getOldObjectValues(){
			return _oldObjectValues;
		}
		void setCalculatedValue(
				TimeSliceValue<V> curTimeSliceInterval) {
			_calculatedValue = curTimeSliceInterval;			
		}
		public TimeSliceValue<V> getUpdateValue() {
			return _updateValue;
		}
		public void setUpdateValue(TimeSliceValue<V> updateValue) {
			_updateValue = updateValue;
		}
		void addOldObjectValue(V objectValue) {
			_oldObjectValues.add(objectValue);
		}		
	}

	public boolean isTimesliceWrappingStillNeeded() {
		if(_curValue.get().getNext() != null){
			return true;
		}else{
			return false;
		}
	}
}
