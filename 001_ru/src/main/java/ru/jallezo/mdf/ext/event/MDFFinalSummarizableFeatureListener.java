package ru.jallezo.mdf.ext.event;

public class MDFFinalSummarizableFeatureListener {
}
