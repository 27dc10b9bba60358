package ru.jallezo.mdf.impl.timeslice.collections.shadow;

public interface ITimeSliceSensitiveCollection<T> {
}
