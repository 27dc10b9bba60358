package ru.jallezo.mdf.impl;

public class DefaultMDFModelAccess<T, U> {
}
