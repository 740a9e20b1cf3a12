/*
 * Two overloads let a caller signal a plain event or a true/false state.
 */
package com.beldavel.LLActivity;

/**
 * Callback handed in by the game's scripts.
 */
public interface ILLLibSetCallback
{
	void OnCallback();

	void OnCallback(boolean state);
}
