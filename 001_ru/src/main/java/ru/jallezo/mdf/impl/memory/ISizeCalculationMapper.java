package ru.jallezo.mdf.impl.memory;

public interface ISizeCalculationMapper {
}
