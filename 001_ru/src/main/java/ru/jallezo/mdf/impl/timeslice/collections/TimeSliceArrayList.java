package ru.jallezo.mdf.impl.timeslice.collections;

public class TimeSliceArrayList<T> {
}
