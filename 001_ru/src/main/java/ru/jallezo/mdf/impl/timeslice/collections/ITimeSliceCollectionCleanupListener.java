package ru.jallezo.mdf.impl.timeslice.collections;

public interface ITimeSliceCollectionCleanupListener<T> {
}
