/*
 * Named map layer that keeps its name, visibility and opacity in JavaFX properties. Bindings and
 * listeners can observe each value through the property accessors, while the plain getters and
 * setters read and write the same properties. A new layer starts visible at full opacity.
 * makeIdenticalTo copies all three values from another layer.
 */
package com.obvibex.ographer.data;

import com.obvibex.ographer.undo.Undoable;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class MapLayer
    {
        private final StringProperty name = new SimpleStringProperty();
        private final BooleanProperty visible = new SimpleBooleanProperty(true);
        /**
         * Opacity starts at 1. setOpacity stores whatever value it is given, with no clamping to a
         * range.
         */
        private final DoubleProperty opacity = new SimpleDoubleProperty(1);

        public MapLayer(String name)
            {
                setName(name);
            }

        public final String getName()
            {
                return name.getValue();
            }

        public final void setName(String name)
            {
                this.name.set(name);
            }

        public StringProperty nameProperty()
            {
                return name;
            }

        public final boolean isVisible()
            {
                return visible.getValue();
            }

        public final void setVisible(boolean visible)
            {
                this.visible.setValue(visible);
            }

        public BooleanProperty visibleProperty()
            {
                return visible;
            }

        public final double getOpacity()
            {
                return opacity.doubleValue();
            }

        public final void setOpacity(double op)
            {
                opacity.setValue(op);
            }

        public DoubleProperty opacityProperty()
            {
                return opacity;
            }

        @Override
        public String toString()
            {
                // Returns the bare name, which is null when the layer was constructed with a null
                // name.
                return getName();
            }

        /**
         * The parameter is typed Undoable. Anything that is not a MapLayer, including null, is
         * ignored and leaves this layer unchanged.
         */
        public void makeIdenticalTo(Undoable other)
            {
                if(other instanceof MapLayer ml)
                    {
                        // Each value is set through its property, so listeners on this layer are
                        // notified of any copied value that differs.
                        setName(ml.getName());
                        setOpacity(ml.getOpacity());
                        setVisible(ml.isVisible());

                    }
            }
    }
