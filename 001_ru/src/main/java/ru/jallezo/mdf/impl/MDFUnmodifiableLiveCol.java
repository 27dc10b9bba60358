package ru.jallezo.mdf.impl;

public class MDFUnmodifiableLiveCol<T> {
}
