package ru.jallezo.mdf.impl.timeslice;

public class DefaultTimeSliceTransaction {
}
