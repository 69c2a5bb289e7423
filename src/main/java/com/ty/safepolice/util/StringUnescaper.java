package com.ty.safepolice.util;

public class StringUnescaper
{

	public static String unescape(String codedStr)
	{
		try
		{
			char[] chars = codedStr.toCharArray();
			codedStr = unescapeChars(chars);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return codedStr;
	}

	private static String unescapeChars(char[] chars) throws Exception
	{
		// Input length is enough, since every escape produces at most as many characters as it
		// consumes.
		char[] buf = new char[chars.length];
		int count = 0;
		for (int i = 0; i < chars.length;)
		{
			int index = i++;
			char ch = chars[index];
			if (ch != '\\')
			{
				buf[count++] = ch;
				continue;
			}

			if (chars.length <= i)
			{
				buf[count++] = '\\';
				break;
			}

			index = i++;
			ch = chars[index];

			if (ch != 'u')
			{
				switch (ch)
				{
				default:
					buf[count++] = '\\';
					buf[count++] = ch;
					break;
				case 'n':
					buf[count++] = '\n';
					break;
				case 'f':
					buf[count++] = '\f';
					break;
				case 'r':
					buf[count++] = '\r';
					break;
				case 't':
					buf[count++] = '\t';
					break;
				}
				continue;
			}
			// not enough characters left for four hex digits
			if (chars.length < i + 4)
			{
				buf[count++] = '\\';
				buf[count++] = 'u';
				continue;
			}

			int sum = 0;
			boolean trans = true;
			for (int j = 0; j < 4; j++)
			{
				index = i++;
				switch (ch = chars[index])
				{
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					sum = (sum << 4) + ch - '0';
					break;
				case 'a':
				case 'b':
				case 'c':
				case 'd':
				case 'e':
				case 'f':
					sum = (sum << 4) + 10 + ch - 'a';
					break;
				case 'A':
				case 'B':
				case 'C':
				case 'D':
				case 'E':
				case 'F':
					sum = (sum << 4) + 10 + ch - 'A';
					break;
				default:
					trans = false;
					break;
				}
			}
			if (trans)
			{
				buf[count++] = (char) sum;
			} else
			{
				// keep "\\u" and the first following char, then rescan the rest
				buf[count++] = '\\';
				buf[count++] = 'u';
				// The digit loop always consumes four characters even after a bad one, so this
				// rewinds to the first digit and the rest is scanned again.
				i -= 4;
				buf[count++] = chars[i++];
			}
		}

		return new String(buf, 0, count);
	}
}
