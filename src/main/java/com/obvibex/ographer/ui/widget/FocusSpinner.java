package com.obvibex.ographer.ui.widget;

import javafx.scene.control.Spinner;
import javafx.util.StringConverter;

/**
 * An editable Spinner that commits the typed text when focus leaves, so value listeners fire
 * without the user pressing Enter. Text that does not parse puts the last value back.
 */
public class FocusSpinner<T> extends Spinner<T> {

	public FocusSpinner(int min, int max, int initialValue) {
		super(min, max, initialValue);
		init();
	}

	public FocusSpinner(int min, int max, int initialValue, int amountToStepBy) {
		super(min, max, initialValue, amountToStepBy);
		init();
	}

	public FocusSpinner(double min, double max, double initialValue) {
		super(min, max, initialValue);
		init();
	}

	public FocusSpinner(double min, double max, double initialValue, double amountToStepBy) {
		super(min, max, initialValue, amountToStepBy);
		init();
	}

	/**
	 * All four constructors call this after super, so the value factory and its converter already
	 * exist here.
	 */
	private void init() {
		setEditable(true);
		// The spinner's own commit (Enter, focus loss, arrows) parses with this converter, so bad
		// text is caught here: the last value is put back instead of an exception.
		StringConverter<T> converter = getValueFactory().getConverter();
		getValueFactory().setConverter(new StringConverter<T>() {
			@Override
			public String toString(T value) {
				return converter.toString(value);
			}

			@Override
			public T fromString(String text) {
				try {
					return converter.fromString(text);
				} catch (RuntimeException e) {
					// cancelEdit puts the current value back into the editor. The same value is
					// then returned as the parse result, so the value does not change.
					cancelEdit();
					return getValue();
				}
			}
		});
		// Any failure left over from the commit is dropped and the editor is reset, so leaving
		// focus never throws.
		focusedProperty().addListener((obs, wasFocused, isFocused) -> {
			if (!isFocused) {
				try {
					commitValue();
				} catch (RuntimeException e) {
					cancelEdit();
				}
			}
		});
	}
}
