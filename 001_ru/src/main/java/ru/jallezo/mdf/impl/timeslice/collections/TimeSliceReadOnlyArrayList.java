package ru.jallezo.mdf.impl.timeslice.collections;

public class TimeSliceReadOnlyArrayList<T> {
}
