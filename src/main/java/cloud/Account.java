package cloud;

public class Account {
}
