package shell;

public interface IPrivService extends android.os.IInterface{
}
