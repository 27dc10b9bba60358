/*
 * Single-method callback that receives a wrapped object together with a ModifiableState taken from
 * its container.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.modification.ModifiableState;

import ru.jallezo.mdf.ext.MDFObjectWrapper;

@FunctionalInterface
interface IMissingModifialbeStatePropagationStrategy
{
  void propagateMissingState(MDFObjectWrapper source, ModifiableState stateFromContainer);
}
