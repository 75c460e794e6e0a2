package com.dormeza.util;

import javafx.animation.PauseTransition;
import javafx.scene.control.Label;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * A short message shown over the bottom of a window. It is a popup of its own, so it stays up when
 * the window switches scenes, and it hides itself after a few seconds.
 */
public class Toast {

    public enum ToastType { SUCCESS, ERROR, INFO }

    public static void show(Stage owner, String message, ToastType type) {
        // A closed or missing window gets no toast instead of an error.
        if (owner == null || !owner.isShowing()) return;

        Label label = new Label(message);
        // The popup has a scene of its own, so the app stylesheet is attached to the label
        // directly.
        label.getStylesheets().add(Toast.class.getResource("/com/dormeza/app.css").toExternalForm());
        label.getStyleClass().addAll("toast", "toast-" + type.name().toLowerCase());

        Popup popup = new Popup();
        popup.getContent().add(label);
        // Shown before placing, because the popup's size is known only once shown; it then sits
        // centred, 60 px above the window's bottom edge.
        popup.show(owner);
        popup.setX(owner.getX() + (owner.getWidth() - popup.getWidth()) / 2);
        popup.setY(owner.getY() + owner.getHeight() - popup.getHeight() - 60);

        PauseTransition delay = new PauseTransition(Duration.seconds(3));
        delay.setOnFinished(e -> popup.hide());
        delay.play();
    }
}
