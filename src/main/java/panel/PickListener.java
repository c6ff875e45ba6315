package panel;

public interface PickListener {
}
