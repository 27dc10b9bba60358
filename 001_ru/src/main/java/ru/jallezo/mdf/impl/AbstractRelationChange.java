package ru.jallezo.mdf.impl;

public abstract class AbstractRelationChange {
}
