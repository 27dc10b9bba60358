/*
 * Wraps a model sequence so it can be withdrawn: once interrupt is called, every later
 * getModelSequence throws MDFTimesliceInterruptedException instead of returning the sequence.
 */
package ru.jallezo.mdf.impl.timeslice;

import com.elredor.generalStore.model.MDFTimesliceInterruptedException;

class ModelSequenceUsage implements IModelSequenceUsage {
    private final IModelSequence _modelSequence;
    /**
     * Volatile, so an interrupt set by another thread is seen by the next read.
     */
    private volatile boolean _interrupted;
    
    public ModelSequenceUsage(final IModelSequence modelSequence) {
        _modelSequence=modelSequence;
    }

    @Override
    public IModelSequence getModelSequence() {
        if(_interrupted) {
            throw new MDFTimesliceInterruptedException();
        }
        return _modelSequence;
    }

    public void interrupt() {
        _interrupted=true;
    }

    @Override
    public String toString() {
        String label="Usage of "+_modelSequence;
        if(_interrupted) {
            return "INTERRUPTED: "+label;
        }else {
            return label;
        }
    }
}
