package ru.jallezo.mdf.impl.timeslice;

/**
 * The transaction handed out for a time slice request inside an already open time slice
 * transaction: closing and committing it leave the enclosing transaction untouched, which is
 * closed and committed by its own owner.
 */
public class DefaultTimeSliceTransaction extends AbstractTimeSliceTransaction {
}
