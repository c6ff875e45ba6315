package grid;

public class Grid {
}
