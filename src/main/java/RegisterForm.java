/*
 * Collects account, password and profile details, copies them into the model on OK, and starts the
 * game once account and password each have six or more characters. A register or login choice adds
 * or removes the three profile fields at form positions 3 to 5, after account, password and the
 * choice.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public class RegisterForm
    implements CommandListener, ItemStateListener {
	/**
	 * Set by ImageLogic.startApp when credentials fail to load.
	 */
	static RegisterForm instance;
	
	public Form form;
	
	private TextField    phoneField;
	private TextField    referrerPhoneField;
	private TextField    passwordField;
	private TextField    accountField;
	private TextField    nicknameField;
	
	private ChoiceGroup  modeChoice;

	private Command okCommand;
    private Command exitCommand;
    
    ImageLogic midlet;
    
	public RegisterForm(ImageLogic m) {
		midlet = m;
		form = new Form("用户注册登陆");
		accountField = new TextField("用户帐号(必填6-8位):", "", 8, TextField.ANY);
		passwordField = new TextField("登陆密码(必填6-8位):", "", 8, TextField.NUMERIC);
		nicknameField = new TextField("用户昵称:", "", 8, TextField.ANY);

		phoneField = new TextField("您的手机号码(用于兑奖,请确保无误!):", "", 11, TextField.NUMERIC);
		referrerPhoneField = new TextField("推荐人手机号码(您和推荐人都将获赠积分!):", "", 11, TextField.NUMERIC);
		modeChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
		modeChoice.append("注册", null);
		modeChoice.append("登录", null);
		
		okCommand     = new Command("确定", Command.OK, 1);
		exitCommand   = new Command("退出", Command.CANCEL, 1);

		form.addCommand(okCommand);
		form.addCommand(exitCommand);
		
		form.append(accountField);
		form.append(passwordField);
		form.append(modeChoice);

		form.append(nicknameField);
		form.append(phoneField);
		form.append(referrerPhoneField);
		form.append("注册资料修改，兑奖请登录www.brainteaser.example");

		form.setCommandListener(this);
	    form.setItemStateListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			midlet.quit();
		} else if (c == okCommand) {
			// All five values are copied before validation, so a rejected attempt still leaves
			// them in the model.
			midlet.model.userId = accountField.getString();
			midlet.model.password = passwordField.getString();
			midlet.model.nickname = nicknameField.getString();
			midlet.model.phoneNumber = phoneField.getString();
			midlet.model.referrer = referrerPhoneField.getString();
			// Index 1 is the second entry, login, giving loginType "1"; register gives "0".
			if( modeChoice.getSelectedIndex() == 1) {
				midlet.model.loginType = "1";
			} else {
				midlet.model.loginType = "0";
			}
			// On failure only the title changes and the form stays up for another try.
			if(midlet.model.userId.length() < 6 || midlet.model.password.length() < 6)
			{
				form.setTitle("帐号和密码有误!");
				return;
			}
			
			midlet.startGame();
		}
		
	}

	public void itemStateChanged(Item item) {
		if (item == modeChoice) {
			if(modeChoice.getSelectedIndex() == 1)
			{
				// Each delete shifts the next item down to index 3, so three deletes remove
				// nickname, phone and referrer.
				form.delete(3);
				form.delete(3);
				form.delete(3);
			}
			else
			{
				// Inserting at 3 in reverse order restores nickname, phone, referrer in their
				// first order.
				form.insert(3, referrerPhoneField);
				form.insert(3, phoneField);
				form.insert(3, nicknameField);
			}
		}		
	}
}
