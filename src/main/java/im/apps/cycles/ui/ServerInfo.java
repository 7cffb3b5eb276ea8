package im.apps.cycles.ui;

/** What the page is told about this server in the first update. */
public class ServerInfo
  {
  
  public static class Testing
    {
    public static ServerInfo withName(String name)
      {
      return create(name);
      }
    }
  
  
  public static ServerInfo create(String name)
    {
    return new ServerInfo(name);
    }
  
  
  public final String name;
  
  
  private ServerInfo(String name)
    {
    this.name = name;
    }
  
  
  }
