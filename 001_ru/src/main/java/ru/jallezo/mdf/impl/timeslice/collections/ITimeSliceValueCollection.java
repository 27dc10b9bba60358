package ru.jallezo.mdf.impl.timeslice.collections;

public interface ITimeSliceValueCollection {
}
