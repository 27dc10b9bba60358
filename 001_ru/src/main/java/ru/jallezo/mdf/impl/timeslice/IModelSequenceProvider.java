package ru.jallezo.mdf.impl.timeslice;

public interface IModelSequenceProvider {
}
